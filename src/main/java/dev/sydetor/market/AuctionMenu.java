/*
 * Reads the auction menu's title and controls: whether the title is the player's own listings,
 * the page ("(2/7)" or "Seite 2") with its category, and which control a slot is.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuctionMenu {
    public enum Control { SORT, NONE }

    /** Number 0 when the title carries no page; total is 0 when unknown. */
    public record Page(String category, int number, int total) {}

    private static final Pattern OWN = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(?:meine|eigene|my|own)(?![\\p{L}\\p{N}])");
    private static final Pattern PAGE = Pattern.compile("(?iu)\\((\\d{1,4})\\s*/\\s*(\\d{1,4})\\)|(?:seite|page)\\s+(\\d{1,4})(?:\\s*(?:/|von|of)\\s*(\\d{1,4}))?");
    private static final Pattern SEPARATOR = Pattern.compile("\\s*[»|:\\-–]\\s*");

    private AuctionMenu() {}

    public static boolean isOwnTitle(String title) {
        return OWN.matcher(MarketText.plain(title)).find();
    }

    public static Page page(String title) {
        String text = MarketText.plain(title);
        Matcher m = PAGE.matcher(text);
        int number = 0;
        int total = 0;
        if (m.find()) {
            number = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
            String all = m.group(1) != null ? m.group(2) : m.group(4);
            total = all == null ? 0 : Integer.parseInt(all);
            text = text.substring(0, m.start()) + text.substring(m.end());
        }
        String[] parts = SEPARATOR.split(text.strip());
        String category = parts.length > 1 ? MarketText.key(parts[parts.length - 1]) : "";
        return new Page(category.isEmpty() ? "all" : category, number, total);
    }

    public static Control control(String name, List<String> lore) {
        if (MarketText.key(name).matches(".*(sortier|sort).*")) return Control.SORT;
        for (String line : lore) {
            if (MarketText.key(line).matches("^(sortier|sort).*")) return Control.SORT;
        }
        return Control.NONE;
    }
}
