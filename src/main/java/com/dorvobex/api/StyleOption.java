package com.dorvobex.api;

import java.util.List;

/**
 * 自定义开关 / 微调数值的声明式定义。
 *
 * <p>一个 {@link ScPlayStyleProvider} 可通过 {@link ScPlayStyleProvider#options()}
 * 声明任意个选项。
 */
public record StyleOption(String key, String labelKey, String labelFallback,
                          int min, int max, int defaultValue, int step,
                          List<String> valueLabels) {
    public StyleOption(String key, String labelKey, String labelFallback,
                       int min, int max, int defaultValue, int step) {
        this(key, labelKey, labelFallback, min, max, defaultValue, step, List.of());
    }

    /** 将值钳位到 [min,max] 并按 step 对齐。 */
    public int clamp(int value) {
        int v = Math.max(min, Math.min(max, value));
        // Snapping to step is measured from min, not from 0. For example, min=1, step=5, value=9
        // gives 1+round(8/5)*5 = 11. The clamp after this is needed because rounding up can go
        // past max.
        if (step > 1) v = min + Math.round((float) (v - min) / step) * step;
        return Math.max(min, Math.min(max, v));
    }

    /** 步进到下一个取值（到顶回绕到 min）。 */
    public int next(int value) {
        // A step of 0 or less is treated as 1, so next always moves forward. For example, min=0,
        // max=10, step=5, value=10 gives 15, which wraps to 0.
        int v = clamp(value) + Math.max(1, step);
        return v > max ? min : v;
    }

    /**
     * 取值标签 key：给定 valueLabels 时按 (钳位后的值 - min) 取对应标签；
     * 未给定或越界时返回 null。
     */
    public String valueLabelKey(int value) {
        if (valueLabels == null || valueLabels.isEmpty()) return null;
        // The index is value minus min rather than the step count. With step>1, labels are read at
        // offsets 0, step, 2·step and so on.
        int idx = clamp(value) - min;
        return (idx >= 0 && idx < valueLabels.size()) ? valueLabels.get(idx) : null;
    }
}
