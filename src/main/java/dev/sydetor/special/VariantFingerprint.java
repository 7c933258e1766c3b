/* Hex digest of everything that identifies one special item variant in an observation. */
package dev.sydetor.special;

import dev.sydetor.canonical.VariantKeys;
import dev.sydetor.market.Fingerprint;

public final class VariantFingerprint {
    private VariantFingerprint() {}

    public static String of(SpecialItemObservation o) {
        return VariantKeys.sha256(o.identity().specialItemId() + "\n" + o.baseMinecraftItem() + "\n"
                + Fingerprint.fields(o.enchantments()) + "\n" + String.join("\n", o.intrinsicLore()) + "\n"
                + new java.util.TreeMap<>(o.relevantComponents()));
    }
}
