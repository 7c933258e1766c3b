/*
 * Text helpers shared by the parsers: plain strips legacy formatting codes and extra whitespace,
 * key lower-cases that for comparisons, germanInteger reads "1.024" or "1024".
 */
package dev.sydetor.market;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Pattern;

public final class MarketText {
    /**
     * Removes "§" followed by one code character, in either case, including "x".
     */
    private static final Pattern FORMAT = Pattern.compile("§[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts dot-grouped thousands such as "1.024" or "12.345.678", or plain digits. "1.50" fails
     * both.
     */
    private static final Pattern GERMAN_INTEGER = Pattern.compile("[0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+");

    private MarketText() {}

    public static String plain(String text) {
        if (text == null) return "";
        // Null gives "". Runs of whitespace collapse to one space before the ends are trimmed.
        return FORMAT.matcher(text).replaceAll("").replaceAll("\\s+", " ").strip();
    }

    public static String key(String text) {
        return plain(text).toLowerCase(Locale.ROOT);
    }

    public static OptionalLong germanInteger(String text) {
        if (text == null || !GERMAN_INTEGER.matcher(text.strip()).matches()) return OptionalLong.empty();
        try {
            // Dots are removed before parsing. A number beyond the long range is caught and gives
            // empty.
            return OptionalLong.of(Long.parseLong(text.strip().replace(".", "")));
        } catch (NumberFormatException overflow) {
            return OptionalLong.empty();
        }
    }
}
