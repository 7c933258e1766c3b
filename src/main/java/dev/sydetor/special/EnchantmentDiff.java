/*
 * Difference between canonical and current enchantments: ids only in the current map are added,
 * ids only in the canonical map are removed, ids in both with other levels are changed.
 */
package dev.sydetor.special;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public record EnchantmentDiff(Map<String, Integer> added, Map<String, Integer> removed, Map<String, Change> changed) {
    public record Change(int canonical, int current) {}

    public static EnchantmentDiff compare(Map<String, Integer> canonical, Map<String, Integer> current) {
        Map<String, Integer> added = new TreeMap<>();
        Map<String, Integer> removed = new TreeMap<>();
        Map<String, Change> changed = new TreeMap<>();
        current.forEach((id, level) -> {
            Integer before = canonical.get(id);
            if (before == null) added.put(id, level);
            else if (!before.equals(level)) changed.put(id, new Change(before, level));
        });
        canonical.forEach((id, level) -> {
            if (!current.containsKey(id)) removed.put(id, level);
        });
        return new EnchantmentDiff(Collections.unmodifiableMap(added), Collections.unmodifiableMap(removed),
                Collections.unmodifiableMap(changed));
    }

    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
    }
}
