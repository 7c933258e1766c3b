/*
 * Parses an auction slot's tooltip: price ("Preis: 1.500" or "Price: 1500"), seller
 * ("Verkäufer: Name"), remaining time ("Verbleibend: 1d 2h 3m 4s"; days alone are DAY precision,
 * otherwise EXACT) and the preview hint. observationId hashes the slot's stable parts, leaving out
 * the remaining time so the id holds while the clock runs.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.VariantKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuctionTooltipParser {
    public record Parsed(Long price, Integer remainingSeconds, String remainingPrecision, String seller) {}

    /**
     * The lookahead rejects a price followed by more digits after spaces, dots or commas, and
     * backtracking cannot rescue it, so "Preis: 1.500,50" or "Price: 1500 2" give no match at all
     * instead of a cut-off number.
     */
    private static final Pattern PRICE = Pattern.compile("(?iu)^(?:preis|price|kosten|cost)\\s*:\\s*\\$?\\s*([0-9][0-9.]*)(?![\\s.,]*\\d)");
    /**
     * Only the first run of non-space characters is taken, and at most 64 of them, so a longer
     * name is cut to its first 64 characters.
     */
    private static final Pattern SELLER = Pattern.compile("(?iu)^(?:verkäufer|seller|anbieter)\\s*:\\s*(\\S{1,64})");
    private static final Pattern REMAINING = Pattern.compile("(?iu)^(?:verbleibend|verbleibende zeit|restzeit|remaining|time left|endet in|expires in)\\s*:?\\s*(.*)");
    /**
     * Each match is a number of up to six digits and the word after it, with or without a space,
     * as in "3m" or "2 Stunden".
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,6})\\s*(\\p{L}+)");
    private static final Pattern PREVIEW = Pattern.compile("(?iu).*(vorschau|preview).*");

    private AuctionTooltipParser() {}

    /**
     * Each field keeps the first line that fills it, and a line equal to the item's name is
     * skipped. Fields that no line fills stay null in the result.
     */
    public static Parsed parse(String name, List<String> lines) {
        Long price = null;
        Integer remaining = null;
        String precision = null;
        String seller = null;
        for (String raw : lines) {
            String line = MarketText.plain(raw);
            if (line.equals(name)) continue;
            Matcher m = PRICE.matcher(line);
            // A line that matches the price pattern is consumed even when the number is rejected,
            // which leaves price null for a later price line to fill.
            if (price == null && m.find()) {
                // The trailing dot is dropped so "1.500." reads as 1500. A form like "1.50" fails
                // the grouping check and leaves price null.
                OptionalLong value = MarketText.germanInteger(m.group(1).replaceAll("\\.$", ""));
                if (value.isPresent()) price = value.getAsLong();
                continue;
            }
            m = SELLER.matcher(line);
            if (seller == null && m.find()) {
                seller = m.group(1);
                continue;
            }
            m = REMAINING.matcher(line);
            if (remaining == null && m.find()) {
                long seconds = 0;
                boolean found = false;
                boolean belowDay = false;
                Matcher part = DURATION.matcher(m.group(1));
                // Example: "1d 2h 3m 4s" gives 86400 + 7200 + 180 + 4 = 93784 seconds with EXACT
                // precision, while "3d" gives 259200 with DAY precision.
                while (part.find()) {
                    long unit = unitSeconds(part.group(2).toLowerCase());
                    if (unit == 0) continue;
                    found = true;
                    belowDay |= unit < 86_400;
                    seconds += Long.parseLong(part.group(1)) * unit;
                }
                // A line with no recognised unit, or a sum beyond the int range, leaves remaining
                // null, so a later remaining-time line can still set it.
                if (found && seconds <= Integer.MAX_VALUE) {
                    remaining = (int) seconds;
                    precision = belowDay ? "EXACT" : "DAY";
                }
            }
        }
        return new Parsed(price, remaining, precision, seller);
    }

    /**
     * The order of the checks matters: "st" is caught as hours before the plain "s" test, so
     * "Stunden" is not read as seconds. A unit starting with "t", such as "Tage", counts as days.
     */
    private static long unitSeconds(String unit) {
        if (unit.startsWith("d") || unit.startsWith("t")) return 86_400;
        if (unit.startsWith("h") || unit.startsWith("st")) return 3_600;
        if (unit.startsWith("m")) return 60;
        if (unit.startsWith("s")) return 1;
        return 0;
    }

    public static boolean hasPreviewHint(List<String> lore) {
        return lore.stream().anyMatch(line -> PREVIEW.matcher(MarketText.plain(line)).matches());
    }

    /**
     * The seller goes in through String.valueOf, so a null seller hashes as "null". Tooltip lines
     * keep their order, so reordered lines give a different id.
     */
    public static String observationId(String title, int slot, String itemId, String name, int count,
                                       String fingerprint, long price, String seller, List<String> tooltipLines) {
        List<String> parts = new ArrayList<>(List.of(title, Integer.toString(slot), itemId, name,
                Integer.toString(count), fingerprint, Long.toString(price), String.valueOf(seller)));
        for (String line : tooltipLines) {
            String plain = MarketText.plain(line);
            // REMAINING is anchored at the line start, so only lines that begin with a
            // remaining-time word are left out of the hash.
            if (!REMAINING.matcher(plain).find()) parts.add(plain);
        }
        // The 40 hex characters are the first 160 bits of the SHA-256 digest.
        return "obs:" + VariantKeys.sha256(String.join("\n", parts)).substring(0, 40);
    }
}
