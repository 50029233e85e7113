// Stand-in for Minecraft's ProblemReporter: where reading or writing data reports problems (only DISCARDING is used).
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
