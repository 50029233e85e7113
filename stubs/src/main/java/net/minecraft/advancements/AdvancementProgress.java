// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(AdvancementHolder holder) {
        for (String c : holder.criteria()) criteria.put(c, false);
    }

    public boolean grantProgress(String criterion) {
        return criteria.containsKey(criterion) && !criteria.put(criterion, true);
    }

    public boolean revokeProgress(String criterion) {
        return criteria.containsKey(criterion) && criteria.put(criterion, false);
    }

    /**
     * Every criterion counts as required here, unlike Minecraft, where a requirement group of
     * several criteria is met by any one of them.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    public Iterable<String> getCompletedCriteria() {
        return select(true);
    }

    private List<String> select(boolean done) {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> {
            if (v == done) out.add(k);
        });
        return out;
    }
}
