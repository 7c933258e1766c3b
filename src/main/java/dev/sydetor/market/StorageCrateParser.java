/*
 * Builds a storage crate snapshot from its display name and lore lines, or returns null when the
 * name has no readable "[N slots]" capacity. Each lore line can set the stored total and add an
 * entry with an exact amount or a percentage. When a total is found, percentages are turned into
 * estimated amounts. The result also carries a key for crate type and capacity, a fingerprint of
 * the contents and a confidence level.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageCrateParser {
    /**
     * The number is either plain digits or dot-separated thousand groups, such as "1.024", and is
     * read by MarketText.germanInteger.
     */
    private static final Pattern CAPACITY = Pattern.compile(
            "(?iu)\\[\\s*([0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+)\\s*slots?\\s*]");
    private static final Pattern AMOUNT = Pattern.compile(
            "(?iu)^(.+?)\\s*\\(\\s*([0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+)\\s*x\\s*\\)$");
    /**
     * The percentage takes either a dot or a comma as decimal mark; "(12,5 %)" is read as 12.5
     * below.
     */
    private static final Pattern PERCENT = Pattern.compile(
            "(?iu)^(.+?)\\s*\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*%\\s*\\)$");
    /**
     * Matches one of three labels, then an ASCII or fullwidth colon and a number, with an optional
     * trailing "item" or "items".
     */
    private static final Pattern TOTAL = Pattern.compile(
            "(?iu)(?:inhalt|gespeichert|gesamt)\\s*[:\uff1a]\\s*([0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+)\\s*(?:items?)?");

    private StorageCrateParser() {
    }

    public static MarketModels.StorageCrateSnapshot parse(String displayName, List<String> lore) {
        Matcher capacityMatch = CAPACITY.matcher(MarketText.plain(displayName));
        if (!capacityMatch.find()) return null;
        OptionalLong capOpt = MarketText.germanInteger(capacityMatch.group(1));
        if (capOpt.isEmpty()) return null;
        long capacity = capOpt.getAsLong();

        Long total = null;
        List<MarketModels.StorageContentEntry> contents = new ArrayList<>();
        // Null lore counts as no lines; when more than one line names a total, the last one wins.
        for (String line : lore == null ? List.<String>of() : lore) {
            String clean = MarketText.plain(line);
            Matcher totalMatch = TOTAL.matcher(clean);
            if (totalMatch.find()) {
                OptionalLong parsedTotal = MarketText.germanInteger(totalMatch.group(1));
                if (parsedTotal.isPresent()) total = parsedTotal.getAsLong();
            }
            Matcher amount = AMOUNT.matcher(clean);
            // matches() needs the whole line to fit, so a line with text after "(N x)" gives no
            // entry.
            if (amount.matches()) {
                OptionalLong parsedAmt = MarketText.germanInteger(amount.group(2));
                if (parsedAmt.isPresent()) {
                    contents.add(new MarketModels.StorageContentEntry(amount.group(1), null,
                            parsedAmt.getAsLong(), null, null, null, null));
                }
            }
            Matcher percent = PERCENT.matcher(clean);
            if (percent.matches()) {
                try {
                    double pct = Double.parseDouble(percent.group(2).replace(',', '.'));
                    // Only finite, non-negative percentages become entries.
                    if (Double.isFinite(pct) && pct >= 0)
                        contents.add(new MarketModels.StorageContentEntry(percent.group(1), null, null, pct, null, null, null));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (total != null) {
            long knownTotal = total;
            // Estimated amount is round(percentage × total / 100), so 25% of a total of 400 gives
            // 100; entries with an exact amount keep null here.
            contents = contents.stream().map(entry -> new MarketModels.StorageContentEntry(entry.rawName(),
                    entry.normalizedItemId(), entry.exactAmount(), entry.percentage(),
                    entry.percentage() == null ? null : Math.round(entry.percentage() * knownTotal / 100D),
                    null, null)).toList();
        }
        // The crate type is the name's key with bracketed parts removed and each run of characters
        // that are neither letters nor digits replaced by one underscore.
        String type = MarketText.key(displayName).replaceAll("\\s*\\[[^]]+]", "")
                .replaceAll("[^\\p{L}\\p{N}]+", "_");
        String base = "STORAGE|capacity=" + capacity + "|crateType=" + type;
        // Each entry gives name=amount or name=percentage with four decimals and a percent sign;
        // sorting keeps the fingerprint independent of lore order.
        List<String> parts = contents.stream().map(entry -> MarketText.key(entry.rawName()) + "="
                + (entry.exactAmount() != null ? entry.exactAmount()
                : entry.percentage() == null ? "?" : String.format(Locale.ROOT, "%.4f%%", entry.percentage()))).sorted().toList();
        String content = "STORAGE_CONTENT|" + Fingerprint.hash(String.join("|", parts));
        // Fill is capped at 100, so a total of 600 in a crate of 500 gives 100; it stays null when
        // no total was found.
        Double fill = total != null && capacity > 0 ? Math.min(100D, 100D * total / capacity) : null;
        return new MarketModels.StorageCrateSnapshot(displayName, capacity, contents, total, fill,
                contents.isEmpty() ? MarketModels.Confidence.LOW
                        : total == null ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.HIGH,
                base, content);
    }
}
