/*
 * Describes one selectable challenge. Its id, texts, base score, category and icon item id are
 * fixed at construction. Enabled state, custom value settings, the no-violation flag, section and
 * conflicting keys stay mutable, starting at false, 0, an empty label, "contract" and an empty
 * set. The penalty is recomputed from baseScore and noViolation on every call, so flipping either
 * flag takes effect at once.
 */
package com.dorvobex.challenge;

import java.util.Set;

public class Challenge {

    /**
     * Tags the kind of a challenge; each instance gets exactly one category, and it cannot change
     * after construction.
     */
    public enum Category {
        ITEM_RESTRICTION,
        KILL_RESTRICTION,
        DEATH_RESTRICTION,
        RED_TEXT,
        ACQUISITION_BLOCK,
        ATTRIBUTE_PENALTY,
        MOVEMENT_PENALTY,
        FOOD_PENALTY,
        PASSIVE_MOB_HOSTILE,
        FRIENDLY_MOB_COUNTER,
        POTION_RESTRICTION,
        RULE
    }

    private final String id;
    private final String displayName;
    private final String description;
    /**
     * Also drives the penalty: baseScore 5 gives 4, while baseScore 1 or 0 gives max(1, 0) = 1,
     * unless noViolation is set.
     */
    private final int baseScore;
    private final int penaltyScore;
    private final Category category;
    private final String iconItemId;
    /**
     * Every challenge starts disabled until setEnabled(true) is called.
     */
    private boolean enabled = false;
    /** 是否可自定义数值 */
    private boolean customizable = false;
    /** 自定义数值 */
    private int customValue = 0;
    /** 自定义数值的标签；默认空串 */
    private String customValueLabel = "";
    /** 是否「无违约」项：开启后破约不扣分。 */
    private boolean noViolation = false;
    /** 所属板块（默认 contract） */
    private String section = "contract";

    /** 与本项冲突的挑战键 */
    private Set<String> conflictKeys = Set.of();

    public Challenge(String id, String displayName, String description, int baseScore, int penaltyScore,
            Category category, String iconItemId) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.baseScore = baseScore;
        this.penaltyScore = penaltyScore;
        this.category = category;
        this.iconItemId = iconItemId;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public int getBaseScore() { return baseScore; }
    /** 破约扣分：baseScore - 1（至少 1）；「无违约」项为 0。构造参数 penaltyScore 不参与计算。 */
    public int getPenaltyScore() { return noViolation ? 0 : Math.max(1, baseScore - 1); }
    public boolean isNoViolation() { return noViolation; }
    /**
     * No cached penalty exists, so the next getPenaltyScore call reflects this flag.
     */
    public void setNoViolation(boolean v) { noViolation = v; }
    public Category getCategory() { return category; }
    public String getIconItemId() { return iconItemId; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isCustomizable() { return customizable; }
    public void setCustomizable(boolean customizable) { this.customizable = customizable; }
    public int getCustomValue() { return customValue; }
    /**
     * No range check is applied; any int, including negatives, is stored as given.
     */
    public void setCustomValue(int customValue) { this.customValue = customValue; }
    public String getCustomValueLabel() { return customValueLabel; }
    public void setCustomValueLabel(String label) { this.customValueLabel = label; }

    /** 与本项冲突的挑战键。 */
    public Set<String> getConflictKeys() { return conflictKeys; }
    /**
     * Replaces the whole set with an immutable one. Set.of throws if the keys contain a duplicate
     * or a null, and an empty call yields an empty set.
     */
    public void setConflictKeys(String... keys) { this.conflictKeys = Set.of(keys); }

    /** 所属板块（默认 contract） */
    public String getSection() { return section; }
    /**
     * Any string is accepted, null included, with no check against known sections.
     */
    public void setSection(String section) { this.section = section; }
}
