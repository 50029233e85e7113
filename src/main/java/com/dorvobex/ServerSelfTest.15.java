package com.dorvobex;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public class ServerSelfTest {
    private static MinecraftServerRef server;

    // ===== 第五十七批：守护怪双实体 / 领地锁死自愈 / 常规模式作弊加分（targeted test）=====
    private static void testBatch57Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerPlayer redP57 = firstInTeam(GameStateManager.Team.RED);
        check(redP57 != null, "第五十七批红队队员就位", redP57 == null ? "无" : redP57.getName().getString());
        try {
            // ---- A. 守护实体双实体生成：战场区块={1,1}(僵尸坐骑+骑手) / 营地区块={0,0}(骆驼尸壳+尸壳+焦骸) ----
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Fall back to the overworld when there is no arena level, so the test still runs on a
            // server without one.
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center57 = net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            // The guardian chunk is offset by +1,+1 from the spawn chunk, so it does not overlap
            // the camp guardian spawned at the centre chunk below.
            net.minecraft.world.level.ChunkPos dcp57 = new net.minecraft.world.level.ChunkPos(center57.x() + 1, center57.z() + 1);
            // 战场区块：僵尸坐骑 + 铁长矛骑手
            java.util.List<net.minecraft.world.entity.Mob> zr57 = cv.spawnGuardian(civLevel, dcp57, true);
            check(zr57.size() == 2, "第五十七批 僵尸骑兵=坐骑+骑手", "spawned=" + zr57.size());
            if (zr57.size() == 2) {
                // Index 0 is the mount and index 1 is the rider. Other sections use zr57.get(0) as
                // the mount on the strength of this order.
                net.minecraft.world.entity.Mob rider57 = zr57.get(1);
                check(rider57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).is(Items.IRON_SPEAR),
                        "僵尸骑兵手持铁长矛（骑僵尸马）", "main=" + rider57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).getItem());
            }
            // 营地区块：骆驼尸壳 + 金长矛尸壳 + 焦骸
            net.minecraft.world.level.ChunkPos acp57 = new net.minecraft.world.level.ChunkPos(center57.x(), center57.z());
            java.util.List<net.minecraft.world.entity.Mob> ch57 = cv.spawnGuardian(civLevel, acp57, false);
            check(ch57.size() == 3, "第五十七批 骆驼尸壳=坐骑+金长矛尸壳+焦骸", "spawned=" + ch57.size());
            if (ch57.size() == 3) {
                net.minecraft.world.entity.Mob camel57 = ch57.get(0);
                net.minecraft.world.entity.Mob husk57 = ch57.get(1);
                net.minecraft.world.entity.Mob parched57 = ch57.get(2);
                check(camel57 instanceof net.minecraft.world.entity.animal.camel.CamelHusk
                        && husk57 instanceof net.minecraft.world.entity.monster.zombie.Husk
                        && parched57 instanceof net.minecraft.world.entity.monster.skeleton.Parched,
                        "骆驼尸壳+持金长矛尸壳+焦骸 实体类型", "types=" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(camel57.getType()) + "/" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(husk57.getType()) + "/" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(parched57.getType()));
                // The camel must carry exactly two riders, and the husk must come first. The spawn
                // list order (camel, husk, parched) is expected to match how they are mounted.
                check(camel57.getPassengers().size() == 2 && camel57.getFirstPassenger() == husk57,
                        "骆驼尸壳背上固定两个怪物（尸壳骑手+焦骸同骑）", "passengers=" + camel57.getPassengers().size());
                check(husk57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).is(Items.GOLDEN_SPEAR),
                        "尸壳骑手手持金长矛", "main=" + husk57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).getItem());
            }
            // ---- 第五十七批：守护怪全员无限时长抗性提升2 + 速度提升2 ----
            boolean allRes57 = true, allSpd57 = true;
            for (net.minecraft.world.entity.Mob m57 : zr57) {
                net.minecraft.world.effect.MobEffectInstance res57 = m57.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                net.minecraft.world.effect.MobEffectInstance spd57 = m57.getEffect(net.minecraft.world.effect.MobEffects.SPEED);
                // A duration of -1 means an infinite effect, and an amplifier of 1 is level II. An
                // effect that is missing, weaker or timed makes the whole group fail.
                if (res57 == null || res57.getAmplifier() != 1 || res57.getDuration() != -1) allRes57 = false;
                if (spd57 == null || spd57.getAmplifier() != 1 || spd57.getDuration() != -1) allSpd57 = false;
            }
            for (net.minecraft.world.entity.Mob m57 : ch57) {
                net.minecraft.world.effect.MobEffectInstance res57 = m57.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                net.minecraft.world.effect.MobEffectInstance spd57 = m57.getEffect(net.minecraft.world.effect.MobEffects.SPEED);
                if (res57 == null || res57.getAmplifier() != 1 || res57.getDuration() != -1) allRes57 = false;
                if (spd57 == null || spd57.getAmplifier() != 1 || spd57.getDuration() != -1) allSpd57 = false;
            }
            // The non-empty checks stop this from passing vacuously. When a spawn returns nothing,
            // the loops leave the flags true even though no guardian was checked.
            check(allRes57 && !zr57.isEmpty() && !ch57.isEmpty(), "守护怪全员无限时长抗性提升2", "ok=" + allRes57);
            check(allSpd57 && !zr57.isEmpty() && !ch57.isEmpty(), "守护怪全员无限时长迅捷2（第五十七批）", "ok=" + allSpd57);
            // ---- B. 守护领地收容：登记守护者越界→坐骑拉回守护区块 ----
            if (zr57.size() == 2) {
                net.minecraft.world.entity.Mob mount57 = zr57.get(0);
                // The offset of +20 from a point 2 blocks inside the chunk lands 22 blocks from
                // the chunk's minimum corner. Because a chunk is 16 wide, this is always outside
                // the chunk on both axes.
                int ox57 = dcp57.getMinBlockX() + 2, oz57 = dcp57.getMinBlockZ() + 2;
                // 把坐骑移出所属区块
                mount57.absSnapTo(ox57 + 20, mount57.getY(), oz57 + 20, 0, 0);
                // This precondition proves the move really left the chunk, so the following check
                // tests containment rather than a move that did nothing.
                check(!net.minecraft.world.level.ChunkPos.containing(mount57.blockPosition()).equals(dcp57),
                        "前置：守护坐骑已被移出所属区块", "at=" + mount57.blockPosition());
                cv.containMobsForTest(civLevel);   // 拉回越界守护者
                check(net.minecraft.world.level.ChunkPos.containing(mount57.blockPosition()).equals(dcp57),
                        "守护者越界后被拉回守护区块", "at=" + mount57.blockPosition());
            }
            // ---- C. 领地锁死自愈：守护实体全亡→残留登记清理→空守护不再拦截 ----
            if (redP57 != null && zr57.size() == 2) {
                // Take a copy of the registered guardian set before it is replaced, so the last
                // step can put it back. When the chunk has no registration, null is kept and null
                // is what gets restored.
                java.util.HashSet<java.util.UUID> savedGuard57 = cv.guardiansForTest(dcp57) == null ? null : new java.util.HashSet<>(cv.guardiansForTest(dcp57));
                java.util.HashSet<java.util.UUID> mine57 = new java.util.HashSet<>();
                for (net.minecraft.world.entity.Mob m57 : zr57) mine57.add(m57.getUUID());
                cv.setGuardiansForTest(dcp57, mine57);   // 登记在位
                // 守护登记在位时禁放
                String deny57a = cv.validateWoolPlace(redP57, dcp57);
                check(deny57a != null && deny57a.contains("守护"),
                        "前置：守护登记在位时拒绝放置占领羊毛", deny57a == null ? "null（未拦截）" : deny57a);
                // 守护全亡 + 清理自愈
                for (net.minecraft.world.entity.Mob m57 : zr57) m57.discard();
                // Discarding the guardians does not clear the registration. This sweep is what has
                // to remove UUIDs whose entities no longer exist, or the chunk would stay refused
                // forever.
                cv.containMobsForTest(civLevel);
                java.util.Set<java.util.UUID> after57 = cv.guardiansForTest(dcp57);
                check(after57 == null || after57.isEmpty(), "守护实体彻底消失后守护登记自愈清理（修复永久锁死根因）",
                        after57 == null ? "无登记" : ("剩 " + after57.size() + " 个"));
                // 空守护时不再因守护拦截
                String deny57b = cv.validateWoolPlace(redP57, dcp57);
                check(deny57b == null || !deny57b.contains("守护"),
                        "击败守护后守护拦截解除（可占领）", deny57b == null ? "null（可放置）" : deny57b);
                // 陈旧登记（实体不存在）同样不拦截
                java.util.HashSet<java.util.UUID> stale57 = new java.util.HashSet<>();
                // A random UUID matches no live entity, so this registration is stale from the
                // start. Placement must still not be refused on guardian grounds.
                stale57.add(java.util.UUID.randomUUID());
                cv.setGuardiansForTest(dcp57, stale57);
                String deny57c = cv.validateWoolPlace(redP57, dcp57);
                check(deny57c == null || !deny57c.contains("守护"),
                        "陈旧守护登记（实体早已消失）不再永久锁死区块", deny57c == null ? "null（可放置）" : deny57c);
                // Put back the registration that was saved earlier, so later batches see the chunk
                // as it was before this test.
                cv.setGuardiansForTest(dcp57, savedGuard57);   // 还原
            }
            // ---- D. 常规模式下作弊加分无效 ----
            if (redP57 != null) {
                // Keep the score before the change, so each result can be compared against it
                // exactly and the player's real score can be restored afterwards.
                int savedScore57 = gsm.getScore(redP57.getUUID());
                gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
                // In NORMAL play style the command core must return 0 and leave the score
                // untouched.
                int denyR57 = com.dorvobex.command.ScCommands.addScoreCore(redP57, redP57, 50, srv);
                check(denyR57 == 0 && gsm.getScore(redP57.getUUID()) == savedScore57,
                        "常规模式下作弊加分无效（拒绝执行、分数不变）", "r=" + denyR57 + " score=" + gsm.getScore(redP57.getUUID()) + "/应为 " + savedScore57);
                gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
                // Once switched back to CIVILIZATION, the same call must return 1 and add exactly
                // 50 to the saved score.
                int okR57 = com.dorvobex.command.ScCommands.addScoreCore(redP57, redP57, 50, srv);
                check(okR57 == 1 && gsm.getScore(redP57.getUUID()) == savedScore57 + 50,
                        "文明模式下 OP 作弊加分 +50 生效", "r=" + okR57 + " score=" + gsm.getScore(redP57.getUUID()));
                gsm.setScore(redP57.getUUID(), savedScore57);   // 还原分数
            }
        } finally {
            // Restore the phase and play style, and reset the civilization state, even when a
            // check throws. Otherwise the changed global managers would leak into later tests.
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
        }
    }

    // ===== 第六十批：守护怪火焰免疫（targeted test）=====
    private static void testBatch60Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center60 = net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            // A. 僵尸骑兵：每只守护怪身上都挂有无限时长火焰免疫
            net.minecraft.world.level.ChunkPos dcp60 = new net.minecraft.world.level.ChunkPos(center60.x() + 2, center60.z() + 2);
            java.util.List<net.minecraft.world.entity.Mob> zr60 = cv.spawnGuardian(civLevel, dcp60, true);
            check(zr60.size() == 2, "前置：僵尸马骑兵生成", "spawned=" + zr60.size());
            boolean allFr60 = true;
            for (net.minecraft.world.entity.Mob m60 : zr60) {
                net.minecraft.world.effect.MobEffectInstance fr60 = m60.getEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
                if (fr60 == null || fr60.getDuration() != -1) allFr60 = false;
            }
            check(allFr60 && !zr60.isEmpty(), "守护怪全员无限时长火焰免疫（生成即挂）", "ok=" + allFr60);
            // 点燃坐骑 → sweepGuardianFireForTest 应立即扑灭
            if (zr60.size() == 2) {
                net.minecraft.world.entity.Mob mount60 = zr60.get(0);
                // 60 ticks of fire is enough that isOnFire is still true when checked. The sweep
                // has to clear it in a single pass.
                mount60.setRemainingFireTicks(60);
                check(mount60.isOnFire(), "前置：守护坐骑已点燃", "fireTicks=" + mount60.getRemainingFireTicks());
                cv.sweepGuardianFireForTest(civLevel);
                check(!mount60.isOnFire(), "守护怪白天自燃被抑制（每 tick 扑灭）",
                        "fireTicks=" + mount60.getRemainingFireTicks());
            }
            // B. 骆驼尸壳：父级 + 两只骑手整组火焰免疫
            net.minecraft.world.level.ChunkPos acp60 = new net.minecraft.world.level.ChunkPos(center60.x(), center60.z() + 2);
            java.util.List<net.minecraft.world.entity.Mob> ch60 = cv.spawnGuardian(civLevel, acp60, false);
            boolean camelFr60 = true;
            for (net.minecraft.world.entity.Mob m60 : ch60) {
                net.minecraft.world.effect.MobEffectInstance fr60 = m60.getEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
                if (fr60 == null || fr60.getDuration() != -1) camelFr60 = false;
            }
            check(camelFr60 && !ch60.isEmpty(), "骆驼尸壳守护全员火焰免疫",
                    "spawned=" + ch60.size() + " ok=" + camelFr60);
            // Discard every guardian so it does not go on existing in the world after the test.
            // The finally block only resets manager state.
            for (net.minecraft.world.entity.Mob m60 : zr60) m60.discard();
            for (net.minecraft.world.entity.Mob m60 : ch60) m60.discard();
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
        }
    }

}
