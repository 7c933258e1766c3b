/*
 * Separates the lore an item carries itself from the lines an auction adds (price, seller,
 * remaining time, click hints), and recognises keys that ViaVersion writes into custom data.
 */
package dev.sydetor.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ItemMetadataNormalizer {
    private static final Pattern MARKET_LINE = Pattern.compile(
            "(?iu)^\\s*(?:preis|price|kosten|cost|verkäufer|seller|anbieter|verbleibend|verbleibende zeit|restzeit|remaining|time left|endet in|läuft ab|expires|klicke|click|rechtsklick|right-click)\\b.*");

    private ItemMetadataNormalizer() {}

    /** Indices of the intrinsic lore lines, in order. */
    public record LoreSplit(List<Integer> intrinsic) {}

    public static LoreSplit splitLore(List<String> lore) {
        List<Integer> intrinsic = new ArrayList<>();
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line != null && !line.isBlank() && !MARKET_LINE.matcher(line).matches()) intrinsic.add(i);
        }
        return new LoreSplit(List.copyOf(intrinsic));
    }

    public static boolean isViaVersionKey(String key) {
        return key != null && (key.startsWith("VV|") || key.toLowerCase(Locale.ROOT).startsWith("viaversion"));
    }
}
