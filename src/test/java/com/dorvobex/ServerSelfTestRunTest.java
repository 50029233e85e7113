package com.dorvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.api.PlayStyleRegistry;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 20: with SC_SERVERTEST=1 the mod's ServerSelfTest runs on the server to its end; only known disagreements fail. */
class ServerSelfTestRunTest {
    /** Checks that expect what the first commit's code does not do (see README). */
    private static final Set<String> KNOWN_FAILS = Set.of(
            "开始后阶段", // startGame leaves LOBBY only after the ~80-tick loading bar
            "3 秒倒计时冻结", // the freeze starts with the teleport after the loading bar
            "固定重生点已设置", // the respawn config is set at the teleport after the loading bar
            "重生配置指向竞技场"); // same

    @Test
    void selfTestRunsToItsEndWithOnlyKnownFails() throws Exception {
        Path log = Files.createTempFile("sc-servertest", ".log");
        // The self-test runs in a child JVM on the same classpath. Its server halting itself ends
        // only the child, not the test runner.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ServerSelfTestRunTest.class.getName());
        pb.environment().put("SC_SERVERTEST", "1");
        // stdout and stderr go to one log file, which is read once the child ends.
        Process child = pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = child.waitFor(90, TimeUnit.SECONDS);
        // A child still running after 90 s is killed, and the test then fails on ended.
        if (!ended) child.destroyForcibly();
        List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
        Files.delete(log);
        assertTrue(ended && child.exitValue() == 0, "the self-test server did not halt by itself");
        assertTrue(lines.stream().anyMatch(l -> l.matches(".*\\[SC-TEST] \\S+: \\d+ PASS / \\d+ FAIL")), "no PASS/FAIL summary");
        List<String> unexpected = lines.stream()
                .filter(l -> l.contains("[SC-TEST][FAIL-") || l.contains("[SC-TEST][CRASH]"))
                .filter(l -> !KNOWN_FAILS.contains(l.replaceFirst(".*\\[SC-TEST]\\[FAIL-[^\\]]*] ", "").split(" — ")[0]))
                .toList();
        assertEquals(List.of(), unexpected);
    }

    /** The child JVM: the server started as the harness does, ticked without pause until the self-test halts it. */
    public static void main(String[] args) throws Exception {
        // stderr is reopened as UTF-8, so non-ASCII check names reach the log intact for the
        // KNOWN_FAILS match.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            PlayStyleRegistry.clear(); // the example add-on on the test classpath is not part of this server
            while (sts.server.isRunning()) sts.tick(1);
        }
    }
}
