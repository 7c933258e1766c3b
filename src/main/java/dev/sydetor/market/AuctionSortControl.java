/*
 * Reads the active mode from the lore of the auction sort control: the selected option is the
 * line marked with an arrow, e.g. "» Niedrigster Preis" or "➤ Lowest price".
 */
package dev.sydetor.market;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class AuctionSortControl {
    public record Reading(AuctionSortMode mode) {}

    private static final Pattern SELECTED = Pattern.compile("^[»➤▶►→>]");

    private AuctionSortControl() {}

    public static Reading read(List<Component> lines) {
        for (Component line : lines) {
            String text = MarketText.key(line.getString());
            if (SELECTED.matcher(text).find()) return new Reading(mode(text));
        }
        return new Reading(AuctionSortMode.UNKNOWN);
    }

    private static AuctionSortMode mode(String text) {
        if (text.matches(".*(erstell|creation|neueste|newest).*")) return AuctionSortMode.CREATION_DATE;
        if (text.matches(".*(ablauf|expir|endet|ending).*")) return AuctionSortMode.EXPIRATION_DATE;
        if (text.matches(".*(höchst|highest|teuerst).*")) return AuctionSortMode.HIGHEST_PRICE;
        if (text.matches(".*(niedrigst|lowest|günstigst|billigst).*")) return AuctionSortMode.LOWEST_PRICE;
        return AuctionSortMode.UNKNOWN;
    }
}
