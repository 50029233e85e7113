package com.dorvobex;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.team.TeamManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;

public class ServerSelfTest {
    private static MinecraftServerRef server;
    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;

    private static void testBatch54Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        MinecraftServer srv = server.get();

        // 把玩家身上的挑战快照下来，测试结束后还原。
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        // Snapshot is copied into a new set so later clear/enable calls on the manager cannot
        // alter the saved state.
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }

        try {
            // ========== A. 神的谎言随机规则总分 100 + 疾病类最多 3 种 ==========
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            // Fixed seed keeps the 50 draws reproducible, so a failure can be replayed exactly.
            Random rnd54 = new Random(42L);
            boolean sumOk54 = true;
            boolean disOk54 = true;
            // Stops at the first failing draw; later draws would only repeat the same false
            // result.
            for (int i = 0; i < 50 && (sumOk54 && disOk54); i++) {
                int sum54 = 0;
                int disCnt54 = 0;
                for (String id : cm.randomRuleSetForScore(100, rnd54)) {
                    Challenge c = cm.getChallenge(id);
                    // A customizable challenge's score scales linearly with its custom value, 50
                    // being the neutral point: base 4 at value 75 gives round(4*75/50.0) = 6. This
                    // must match the scoring used by randomRuleSetForScore or the 100-point check
                    // fails.
                    int s = c.isCustomizable() && c.getCustomValue() > 0
                            ? Math.round(c.getBaseScore() * c.getCustomValue() / 50.0f)
                            : c.getBaseScore();
                    sum54 += s;
                    if ("disease".equals(c.getSection())) disCnt54++;
                }
                if (sum54 != 100) sumOk54 = false;
                if (disCnt54 > 3) disOk54 = false;
            }
            check(sumOk54, "神的谎言随机规则总分 100", "50 次随机分配全部恰好 100 分");
            check(disOk54, "神的谎言随机分配疾病上限",
                    "50 次抽样疾病均 ≤3 种");

            // ========== B. 手动增用疾病类挑战的上限 ==========
            ServerPlayer redP54 = firstInTeam(GameStateManager.Team.RED);
            if (redP54 != null) {
                // Starts from an empty rule set so the disease count below reflects only the
                // toggles made here.
                cm.clearPlayerChallenges(redP54.getUUID());
                NetworkRegistry.applyChallengeToggle(redP54, "insomnia", true);
                NetworkRegistry.applyChallengeToggle(redP54, "hypothermia", true);
                NetworkRegistry.applyChallengeToggle(redP54, "heatstroke", true);
                int cnt54 = 0;
                for (String rid : cm.getPlayerChallenges(redP54.getUUID())) {
                    Challenge dc = cm.getChallenge(rid);
                    if (dc != null && "disease".equals(dc.getSection())) cnt54++;
                }
                check(cnt54 == 3, "手动开启三种疾病成功",
                        "失眠/失温/热射全部点亮（疾病数=" + cnt54 + "）");
                // A fourth disease toggle must be silently rejected while three are active; the
                // next check only looks at membership, not at any message.
                NetworkRegistry.applyChallengeToggle(redP54, "dust_lung", true);
                check(!cm.getPlayerChallenges(redP54.getUUID()).contains("dust_lung"),
                        "第四种疾病被拒绝", "尘肺病未进入规则集（上限 3）");
                // Turning one disease off frees a slot, proving the cap counts current diseases
                // rather than total toggles made.
                NetworkRegistry.applyChallengeToggle(redP54, "heatstroke", false);
                NetworkRegistry.applyChallengeToggle(redP54, "dust_lung", true);
                check(cm.getPlayerChallenges(redP54.getUUID()).contains("dust_lung"),
                        "关闭一种疾病后可再开新疾病", "热射病关闭 → 尘肺病点亮成功");

                // ========== C. 职业免疫 ==========
                ProfessionManager.Profession profImmSaved = pm.getPlayerProfession(redP54.getUUID());
                // Baseline check: without it, a player already holding an immune profession would
                // make the warrior and miner checks pass trivially.
                check(!pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung"),
                        "职业免疫前置：无职业三项均不免疫",
                        "NONE 职业不免疫低血糖/脆骨症/尘肺病");
                pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.WARRIOR);
                check(pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung"),
                        "斗士免疫低血糖+脆骨症", "斗士：低血糖/脆骨症免疫，尘肺病不免疫");
                pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.MINER);
                check(pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones"),
                        "矿工免疫尘肺病", "矿工：尘肺病免疫，低血糖/脆骨症不免疫");
                // 低血糖消耗：斗士不施加 exhaustion，无职业施加
                try {
                    // tickSectionRules is private, so it is reached by reflection; a rename makes
                    // this throw and the catch below reports a failure instead of aborting the
                    // batch.
                    Method mTickRules54 = MainEventListener.class.getDeclaredMethod("tickSectionRules",
                            MinecraftServer.class, ServerPlayer.class, Set.class);
                    mTickRules54.setAccessible(true);
                    Field fExh54 = FoodData.class.getDeclaredField("exhaustionLevel");
                    fExh54.setAccessible(true);
                    pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.WARRIOR);
                    // Exhaustion is zeroed before each tick so each reading is the amount added by
                    // that single tick alone.
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                    mTickRules54.invoke(null, srv, redP54, Set.of("hypoglycemia"));
                    float exhWarrior54 = fExh54.getFloat(redP54.getFoodData());
                    pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.NONE);
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                    mTickRules54.invoke(null, srv, redP54, Set.of("hypoglycemia"));
                    float exhNone54 = fExh54.getFloat(redP54.getFoodData());
                    check(exhWarrior54 == 0.0f && exhNone54 > 0.0f,
                            "斗士不触发低血糖加倍消耗", "斗士 exhaustion=" + exhWarrior54
                                    + "，无职业=" + exhNone54);
                    // Leaves exhaustion at zero so the doubled-drain tick does not carry hunger
                    // into later tests.
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                } catch (Exception e54) {
                    check(false, "职业免疫反射驱动板块tick", "异常：" + e54);
                }
                // Restores whatever profession the player had before, including NONE; section D
                // then overwrites it with NONE again.
                pm.setPlayerProfession(redP54.getUUID(), profImmSaved);
            } else {
                check(false, "手动疾病上限测试环境", "红队假人缺失");
            }

            // ========== D. 文明模式记分板队伍伤害 + 音乐师 ==========
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            // Team colors must be applied after civilization setup so the scoreboard teams exist
            // with their friendly-fire flag before being read.
            TeamManager.getInstance().applyTeamColors(srv);
            ServerScoreboard sb54 = srv.getScoreboard();
            PlayerTeam redSB54 = sb54.getPlayerTeam("survival_red");
            PlayerTeam blueSB54 = sb54.getPlayerTeam("survival_blue");
            check(redSB54 != null && blueSB54 != null
                            && !redSB54.isAllowFriendlyFire() && !blueSB54.isAllowFriendlyFire(),
                    "文明模式记分板队伍友伤关闭",
                    "survival_red ff=" + (redSB54 == null ? "无" : redSB54.isAllowFriendlyFire())
                            + " survival_blue ff=" + (blueSB54 == null ? "无" : blueSB54.isAllowFriendlyFire()));

            // The foe is looked up only when a red player exists, so all three stay null together
            // when the red team is empty.
            ServerPlayer mateP54 = redP54 == null ? null : teammateOf(redP54);
            ServerPlayer foeP54 = redP54 == null ? null : firstInTeam(GameStateManager.Team.BLUE);
            check(redP54 != null && mateP54 != null && foeP54 != null,
                    "第五十四批红蓝队员就位",
                    "红 " + (redP54 == null ? "无" : redP54.getName().getString())
                            + " 队友 " + (mateP54 == null ? "无" : mateP54.getName().getString())
                            + " 敌 " + (foeP54 == null ? "无" : foeP54.getName().getString()));
            if (redP54 != null && mateP54 != null && foeP54 != null) {
                for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                    p.setGameMode(GameType.SURVIVAL);
                    p.setHealth(p.getMaxHealth());
                    pm.setPlayerProfession(p.getUUID(), ProfessionManager.Profession.NONE);
                    // pain_lover is turned off on all three so no challenge changes how damage
                    // lands during the harm checks.
                    cm.disableChallenge(p.getUUID(), "pain_lover");
                }
                check(!redP54.canHarmPlayer(mateP54),
                        "文明模式同队 canHarmPlayer=false",
                        redP54.getName().getString() + " 无法伤害队友 " + mateP54.getName().getString());
                check(redP54.canHarmPlayer(foeP54),
                        "文明模式跨队 canHarmPlayer=true",
                        redP54.getName().getString() + " 可伤害对手 " + foeP54.getName().getString());

                ServerLevel civLevel54 = ArenaWorldManager.getArenaOverworld(srv);
                if (civLevel54 == null) civLevel54 = srv.overworld();
                // Positions are built around the center of the spawn chunk; the note block sits
                // one above the top non-leaf surface, e.g. surface 64 puts it at y 65.
                ChunkPos center54 = ChunkPos.containing(gsm.getPlayingSpawn());
                int bx54 = center54.getMinBlockX() + 8;
                int bz54 = center54.getMinBlockZ() + 8;
                int by54 = civLevel54.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx54, bz54);
                BlockPos notePos54 = new BlockPos(bx54, by54 + 1, bz54);

                // Red stands 2 blocks and the teammate 3 blocks from the note block, well inside
                // the sonic radius, so teammate immunity is really exercised.
                redP54.teleportTo(civLevel54, bx54 + 2.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                mateP54.teleportTo(civLevel54, bx54 + 3.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                // foe 放在 17 格外：看 17 格外无伤
                foeP54.teleportTo(civLevel54, bx54 + 17.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                    // Teleported fake players are marked client-loaded so the server treats them
                    // as present when the effect looks for targets.
                    markFakeClientLoaded(p);
                }

                try {
                    java.lang.reflect.Method mPerf54 = MainEventListener.class.getDeclaredMethod("musicianPerform",
                            ServerPlayer.class, ServerLevel.class, BlockPos.class, NoteBlockInstrument.class,
                            Holder.class, boolean.class);
                    mPerf54.setAccessible(true);
                    java.lang.reflect.Method mFx54 = MainEventListener.class.getDeclaredMethod(
                            "musicianInstrumentEffect", NoteBlockInstrument.class);
                    mFx54.setAccessible(true);
                    // The sonic cooldown map is static state in MainEventListener; clearing it
                    // before each performance stops the first cast from blocking the second.
                    Field fSonic54 = MainEventListener.class.getDeclaredField("MUSICIAN_NEXT_SONIC");
                    fSonic54.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Map<UUID, Long> sonicMap54 = (Map<UUID, Long>) fSonic54.get(null);
                    // The effect holder is taken from the same lookup the listener uses for
                    // BASEDRUM, so the call matches a real drum performance.
                    @SuppressWarnings("unchecked")
                    Holder<MobEffect> fx54 =
                            (Holder<MobEffect>) mFx54.invoke(null,
                                    NoteBlockInstrument.BASEDRUM);
                    // 17 格外：判定失败 → 无伤。
                    sonicMap54.clear();
                    mPerf54.invoke(null, redP54, civLevel54, notePos54,
                            NoteBlockInstrument.BASEDRUM, fx54, false);
                    check(foeP54.getHealth() == foeP54.getMaxHealth()
                                    && mateP54.getHealth() == mateP54.getMaxHealth(),
                            "乐师音波 17 格外无伤 + 队友免伤",
                            "敌 " + foeP54.getHealth() + " 队友 " + mateP54.getHealth());

                    // 5.5 格内：敌人应受到伤害。
                    foeP54.teleportTo(civLevel54, bx54 + 5.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                    // 重定位后重新标记客户端已加载。
                    markFakeClientLoaded(foeP54);
                    // 清零无敌帧，避免这次命中被吞。
                    McCompat.setInvulnerableTime(foeP54, 0);
                    // 清掉音波冷却，允许第二轮施放。
                    sonicMap54.clear();
                    mPerf54.invoke(null, redP54, civLevel54, notePos54,
                            NoteBlockInstrument.BASEDRUM, fx54, false);
                    check(foeP54.getHealth() < foeP54.getMaxHealth(),
                            "乐师音波半径内敌人受 2 点伤害",
                            "敌 hp " + foeP54.getMaxHealth() + " → " + foeP54.getHealth());
                    check(mateP54.getHealth() == mateP54.getMaxHealth(),
                            "乐师音波队友仍免伤",
                            "队友 hp=" + mateP54.getHealth());
                } catch (Exception e54) {
                    check(false, "乐师音波反射测试", e54.toString());
                } finally {
                    // Health is refilled even when reflection throws, so later batches do not
                    // start with damaged players.
                    for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                        p.setHealth(p.getMaxHealth());
                    }
                }
            }
        } finally {
            // Restores style, phase and civilization state even if a check threw midway;
            // resetGodsLies runs after the style switch so no random rules are left behind.
            gsm.setPlayStyle(savedStyle);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            // Each player's set is cleared and rebuilt from the snapshot, undoing the toggles from
            // section B and the disables from section D.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) {
                    cm.enableChallenge(p.getUUID(), id);
                }
            }
        }
    }

    /**
     * State for a multi-tick dust-lung immunity test: the phase, the tick it began at (-1 when not
     * started), the player, its saved position and the profession to restore.
     */
    private static int dustImmPhase = 0;
    private static int dustImmStartTick = -1;
    private static ServerPlayer dustImmP;
    private static double dustImmX;
    private static double dustImmY;
    private static double dustImmZ;
    private static ProfessionManager.Profession dustImmSavedProf;

    /**
     * 反射拿 {@code MainEventListener} 里的 {@code dustLungTicks} Map。
     * 字段若被重命名或迁走，直接抛反射异常由调用方处理。
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Integer> dustLungTickMapForTest() throws Exception {
        // Reads the live static map, not a copy, so changes made through it affect
        // MainEventListener directly.
        Field f = MainEventListener.class.getDeclaredField("dustLungTicks");
        f.setAccessible(true);
        return (Map<UUID, Integer>) f.get(null);
    }
}
