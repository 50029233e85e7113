package com.dorvobex;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.dimension.LobbyDimensionSetup;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;

public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static net.minecraft.server.level.ServerPlayer red1, red2, blue1;

    private static void testBatch71Features() {
        var gsm = GameStateManager.getInstance();
        var sm = SmuggleManager.getInstance();
        var cv = CivilizationManager.getInstance();
        var srv = server.get();
        // Phase and style are saved before any change, so the finally block can put the shared
        // singleton back even if a check throws part-way through.
        var savedPhase = gsm.getCurrentPhase();
        var savedStyle = gsm.getPlayStyle();
        try {
            // ===== 1) 非 PLAYING 阶段加减分不淘汰 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            red1.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            gsm.setScore(red1.getUUID(), 0);
            // A zero score outside PLAYING must not eliminate anyone or switch them to spectator,
            // or the next round would start with leftover state.
            gsm.addScore(red1.getUUID(), 0); // 清零触发点仅 PLAYING 阶段生效
            check(!gsm.isEliminated(red1.getUUID())
                    && red1.gameMode.getGameModeForPlayer() != net.minecraft.world.level.GameType.SPECTATOR,
                    "非 PLAYING 阶段加减分不淘汰玩家",
                    "大厅 0 分不触发淘汰、不改旁观者（避免污染下一局）");

            // ===== 2) 夹带：袋内多个违禁品只按 1 个计分 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(srv);
            red2.getInventory().clearContent();
            gsm.setScore(red2.getUUID(), 0);
            String key2 = sm.groupKeyOf(red2);
            sm.setBatchForTest(key2, new net.minecraft.world.item.Item[]{
                    net.minecraft.world.item.Items.DIAMOND,
                    net.minecraft.world.item.Items.GOLD_INGOT,
                    net.minecraft.world.item.Items.IRON_INGOT});
            sm.setSmuggleItemForTest(key2, net.minecraft.world.item.Items.DIRT);
            sm.valueBagFor(red2.getUUID()).clearContent();
            // 整组泥土（满叠 64）一起塞入，只算 1 个
            sm.valueBagFor(red2.getUUID()).setItem(0,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 64));
            // Only one unit counts however many contraband items share the bag: a full stack of 64
            // dirt must yield 128 points, not 64 times that.
            check(sm.redeemValueBagForTest(red2) == 128,
                    "袋内多个违禁品只按 1 个计分",
                    "整组泥土×64 塞入 → 清空后只计 1 个×128 = 128 分（不再按 64 计翻倍）");
            check(sm.valueBagFor(red2.getUUID()).isEmpty(), "违禁品整组清空",
                    "袋子语义：不管计多少都清");

            // ===== 3) 文明纪元：僵尸马白天自燃被扑灭 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            net.minecraft.server.level.ServerLevel civLevel =
                    com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(srv);
            // The arena overworld can be null, so the test falls back to the main overworld rather
            // than skipping the case.
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center71 =
                    net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            var horse = net.minecraft.world.entity.EntityTypes.ZOMBIE_HORSE
                    .create(civLevel, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            if (horse != null) {
                // The horse goes to the corner block centre (+0.5) of the chunk holding the
                // playing spawn, at the spawn height, so it is in a tracked area.
                horse.setPos(center71.getMinBlockX() + 0.5, gsm.getPlayingSpawn().getY(),
                        center71.getMinBlockZ() + 0.5);
                civLevel.addFreshEntity(horse);
                cv.trackCivZombieHorseForTest(horse);
                // It is lit only after tracking so the precondition check proves the horse really
                // burns before the sweep.
                horse.setRemainingFireTicks(60);
                check(horse.isOnFire(), "前置：文明僵尸马已点燃",
                        "fireTicks=" + horse.getRemainingFireTicks());
                // One sweep stands in for one guardian refresh cycle: a horse with 60 fire ticks
                // must come out of it no longer burning.
                cv.sweepGuardianFireForTest(civLevel); // 模拟一个守护刷新周期
                check(!horse.isOnFire(), "文明僵尸马白天不自燃（每 tick 扑灭）",
                        "fireTicks=" + horse.getRemainingFireTicks());
                horse.discard();
            } else {
                // A null from create is reported as a failed check, not thrown, so the remaining
                // cleanup still runs.
                check(false, "文明僵尸马生成", "EntityTypes.ZOMBIE_HORSE.create 返回 null");
            }
        } finally {
            // The style is restored before resetGodsLies and the phase, and the score is zeroed
            // for all three fixture players, so later tests start from a blank state.
            gsm.setPlayStyle(savedStyle);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            cv.reset();
            for (var p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    /** 附属扩展点夹具的 tick 计数（自测验证 onServerTick 钩子生效）。 */
    private static int addonTestTickCount = 0;

    private static void testBatch74Features() {
        var gsm = GameStateManager.getInstance();
        var savedStyle = gsm.getPlayStyle();
        var savedPhase = gsm.getCurrentPhase();
        final String addonId = "selftest-style";
        // An AtomicInteger is used because the counter must be changed from inside the anonymous
        // class, which a local int cannot allow.
        java.util.concurrent.atomic.AtomicInteger specJoinCalls = new java.util.concurrent.atomic.AtomicInteger();
        // A one-element array lets the anonymous provider read a flag that the test flips between
        // the two spectator cases; a plain local would have to be final.
        boolean[] specTakeOver = {true};
        try {
            // ===== 附属扩展点脚手架自测 =====
            var provider = new com.dorvobex.api.ScPlayStyleProvider() {
                @Override public String id() { return addonId; }
                @Override public String displayNameKey() { return "selftest.style.name"; }
                @Override public String displayNameFallback() { return "自测玩法"; }
                @Override public boolean forceTeamMode() { return true; }
                @Override public com.dorvobex.api.StyleUi ui() {
                    return new com.dorvobex.api.StyleUi(true, true, true, true, true);
                }
                @Override public java.util.List<com.dorvobex.api.StyleOption> options() {
                    return java.util.List.of(new com.dorvobex.api.StyleOption(
                            "groupsToWin", "selftest.opt.groups", "需要完成的套餐组数：%s", 1, 6, 3, 1));
                }
                @Override public void onServerTick(net.minecraft.server.MinecraftServer s) {
                    addonTestTickCount++;
                }
                @Override public boolean onSpectatorJoin(net.minecraft.server.MinecraftServer s,
                        net.minecraft.server.level.ServerPlayer p) {
                    specJoinCalls.incrementAndGet();
                    return specTakeOver[0];
                }
            };
            // 1) 注册表：注册 / 查询 / 去重（同一 id 重复注册被忽略）
            com.dorvobex.api.PlayStyleRegistry.register(provider);
            check(com.dorvobex.api.PlayStyleRegistry.byId(addonId) == provider,
                    "附属玩法注册表",
                    "register 后 byId 命中同一实例");
            com.dorvobex.api.PlayStyleRegistry.register(provider); // 重复注册
            // Registering the same id twice must be ignored; the size check assumes the registry
            // was empty at the start of this test.
            check(com.dorvobex.api.PlayStyleRegistry.all().size() == 1,
                    "附属玩法注册去重",
                    "重复注册同一 id 被忽略（size=1）");

            // 2) 选中态：附属玩法不落入内置玩法分支（isGodsLies/isStowaway/isCivilization 恒 false）
            gsm.selectAddonStyle(addonId);
            check(gsm.isAddon() && addonId.equals(gsm.getPlayStyleKey()),
                    "附属玩法选中态",
                    "isAddon=true, getPlayStyleKey=" + gsm.getPlayStyleKey());
            check(!gsm.isGodsLies() && !gsm.isStowaway() && !gsm.isCivilization(),
                    "附属玩法不落入内置玩法分支",
                    "isGodsLies/isStowaway/isCivilization 恒 false");
            check(gsm.getAddonProvider() == provider
                            && com.dorvobex.api.PlayStyleRegistry.selected() == provider,
                    "附属玩法 provider 解析",
                    "getAddonProvider / registry.selected 命中注册项");

            // 3) 强制组队模式 + 开关集合
            check(provider.ui().suppressRuleCards() && provider.ui().lockProfession()
                            && provider.ui().disableTeamChest() && provider.ui().noFinalGoal()
                            && provider.ui().noTasks()
                            && provider.forceTeamMode(),
                    "附属玩法抑制开关",
                    "规则卡隐藏 + 职业锁定 + 团队箱关闭 + 无最终目标/任务 + 仅团队模式");

            // 4) 选项注册表：默认值 + 范围夹取 + 循环步进（数字标签）
            gsm.clearStyleOptions();
            // Defaults are written from the provider's own options so the check reads the declared
            // default of 3, not a leftover value.
            for (var o : provider.options()) gsm.setStyleOption(o.key(), o.defaultValue());
            check(gsm.getStyleOption("groupsToWin", -1) == 3,
                    "选项默认值 1~6 默认 3", "groupsToWin=3");
            var opt = provider.options().get(0);
            // The option has range 1..6, step 1: clamp(9)=6 and clamp(0)=1, while next wraps from
            // 6 back to 1 and steps 3 to 4.
            check(opt.clamp(9) == 6 && opt.clamp(0) == 1
                            && opt.next(6) == 1 && opt.next(3) == 4,
                    "选项范围夹取与循环",
                    "clamp(9)=6, clamp(0)=1, next(6)=1, next(3)=4");

            // 5) 带取值名映射的选项（地图类型名称化 + 周期导航）：取 key → 语言 key；周期回落
            var named = new com.dorvobex.api.StyleOption(
                    "mapType", "selftest.opt.map", "地图类型：%s", 0, 1, 0, 1,
                    java.util.List.of("selftest.map.street", "selftest.map.aquarium"));
            // The two-value map option wraps next(1) to 0 and clamps 7 down to 1; labels are
            // looked up by value index.
            check("selftest.map.street".equals(named.valueLabelKey(0))
                            && "selftest.map.aquarium".equals(named.valueLabelKey(1))
                            && named.next(1) == 0 && named.clamp(7) == 1,
                    "选项取值名映射",
                    "valueLabelKey(0/1) 命中，next(1)=0 回落，clamp(7)=1");
            // With the seven-argument constructor there are no labels, so valueLabelKey returns
            // null and the caller falls back to the number.
            check(opt.valueLabels().isEmpty() && opt.valueLabelKey(3) == null,
                    "无取值名时回退数字显示",
                    "7 参构造 valueLabels 为空且 valueLabelKey 返回 null");

            // 6) 无任务 + 周期钩子：issueNewTask 直接返回（不发放专属任务）；onServerTick 按周期回调
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            var tm = com.dorvobex.task.TaskManager.getInstance();
            // Task state is cleared first so a null active task can only come from issueNewTask
            // returning early for the addon style.
            tm.resetAll();
            tm.issueNewTask(red1);
            check(tm.getActiveTask(red1.getUUID()) == null,
                    "附属玩法：不发放专属任务",
                    "issueNewTask 对 addon 直接返回（无任务）");
            int before = addonTestTickCount;
            provider.onServerTick(server.get());
            check(addonTestTickCount == before + 1, "附属玩法 tick 钩子契约", "onServerTick 调用生效");

            // 7) 地图注入复用：注入大厅 region 后检查 .mca 是否存在
            LobbyDimensionSetup.injectRegionFiles(server.get());
            java.nio.file.Path lobbyDir = server.get().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("dimensions/survival-contract/lobby".replace("/", java.io.File.separator));
            boolean regionOk = java.nio.file.Files.isDirectory(lobbyDir.resolve("region"))
                    && hasMca(lobbyDir.resolve("region"));
            check(regionOk, "FixedMapInjector 复用（大厅地图注入）",
                    regionOk ? "region/*.mca 注入到位"
                            : "region 目录或 .mca 缺失: " + lobbyDir);

            // 8) 观战分派委派：附属玩法接管时不执行宿主默认
            //    新加入的非参战玩家（无分数）命中分流分支 → 走 onSpectatorJoin 委派
            var specA = spawnFake(server.get(), server.get().overworld(), "FakeSpec74A");
            var specB = spawnFake(server.get(), server.get().overworld(), "FakeSpec74B");
            try {
                check(!gsm.hasPlayerState(specA.getUUID()) && !gsm.hasPlayerState(specB.getUUID()),
                        "观战委派前置：新加入者非参战者",
                        "两名假人均不在分数表");
                // With takeover on, the host default must be skipped: the hook is called exactly
                // once and the player does not become a spectator.
                specTakeOver[0] = true; // 夹具接管：不执行宿主默认落点
                int callsBefore = specJoinCalls.get();
                MainEventListener.teleportSpectatorToArena(server.get(), specA);
                check(specJoinCalls.get() == callsBefore + 1 && !specA.isSpectator(),
                        "观战分流委派：附属玩法接管落点",
                        "onSpectatorJoin 被调用，宿主默认落点（竞技场 + 旁观者）不再执行");
                // With takeover off, the host default runs and the player must end up a spectator.
                specTakeOver[0] = false; // 夹具放弃接管：走宿主默认落点
                MainEventListener.teleportSpectatorToArena(server.get(), specB);
                check(specB.isSpectator(),
                        "观战分流回退：拒绝接管时走宿主默认",
                        "onSpectatorJoin=false → 玩家被置为旁观者");
            } finally {
                // Each removal is wrapped on its own so a failure on the first still removes the
                // second fake player.
                try { server.get().getPlayerList().remove(specA); } catch (Exception ignored) {}
                try { server.get().getPlayerList().remove(specB); } catch (Exception ignored) {}
            }
        } catch (Throwable t) {
            // Any throwable becomes a failed check, so the registry, options, style, phase and
            // tasks are still reset in finally.
            check(false, "附属玩法扩展点用例", "异常: " + t);
        } finally {
            // The registry is cleared so the fixture provider does not stay selectable after the
            // test.
            com.dorvobex.api.PlayStyleRegistry.clear();
            gsm.clearStyleOptions();
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            com.dorvobex.task.TaskManager.getInstance().resetAll();
        }
    }

    /**
     * Only checks that a .mca file exists in the folder. A missing or unreadable directory gives
     * false, not an exception.
     */
    private static boolean hasMca(java.nio.file.Path dir) {
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
            return s.anyMatch(p -> p.getFileName().toString().toLowerCase().endsWith(".mca"));
        } catch (Exception e) {
            return false;
        }
    }

    private static int addonSwitchStartCalls = 0;
    private static int addonSwitchEndCalls = 0;
    private static int addonSwitchParticipants = 0;
}
