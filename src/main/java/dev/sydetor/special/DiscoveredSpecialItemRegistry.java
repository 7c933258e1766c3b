/* Distinct copies of special items seen on auction screens, per special item id and source key (whatever condition it names). */
package dev.sydetor.special;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DiscoveredSpecialItemRegistry {
    private final Map<String, Map<String, SpecialItemObservation>> copies = new ConcurrentHashMap<>();

    public void observe(SpecialItemObservation observation, String sourceKey) {
        copies.computeIfAbsent(observation.identity().specialItemId(), id -> new LinkedHashMap<>())
                .put(sourceKey.replaceFirst("\\|CONDITION=[^|]*", ""), observation);
    }

    public List<SpecialItemObservation> copies(String specialItemId) {
        return List.copyOf(copies.getOrDefault(specialItemId, Map.of()).values());
    }
}
