package com.dorvobex.api;

/**
 * 默认 UI 能力位（声明式）：开发者声明哪些默认 UI 段由自己接管、引擎不再渲染。
 */
public record StyleUi(
        boolean suppressRuleCards,
        boolean lockProfession,
        boolean disableTeamChest,
        boolean noFinalGoal,
        boolean noTasks
) {
    /** 全部不抑制（默认行为）。 */
    public static final StyleUi NONE = new StyleUi(false, false, false, false, false);
}
