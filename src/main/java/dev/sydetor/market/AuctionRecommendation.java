/*
 * Labels an auction listing as a good deal, fair or overpriced by comparing its price, optionally
 * per item, with a typical recent sold price. Without enough data it labels the listing
 * unavailable.
 */
package dev.sydetor.market;

public record AuctionRecommendation(String label, String reason, Kind kind) {
    public enum Kind { GOOD_DEAL, FAIR, OVERPRICED, UNAVAILABLE }

    public static AuctionRecommendation assess(Long listingPrice, int quantity, boolean perItem,
            Double typicalSale, int recentSales) {
        // Any missing, non-positive or non-finite input, or fewer than three sales, gives
        // UNAVAILABLE. The reason says "Few recent sales" only for one or two sales.
        if (listingPrice == null || listingPrice <= 0 || quantity <= 0
                || typicalSale == null || !Double.isFinite(typicalSale) || typicalSale <= 0.0
                || recentSales < 3) {
            return new AuctionRecommendation("No recommendation yet",
                    recentSales > 0 && recentSales < 3 ? "Few recent sales" : "No recent sold data",
                    Kind.UNAVAILABLE);
        }
        // For example, a listing of 9000 for 10 items gives 900 per item. Against a typical 1000
        // the ratio is exactly 0.90, which is not below 0.90, so the result is Fair.
        double price = perItem ? (double) listingPrice / quantity : listingPrice;
        double ratio = price / typicalSale;
        if (ratio < 0.90) return new AuctionRecommendation("Good Deal", "Below recent typical sold prices", Kind.GOOD_DEAL);
        if (ratio > 1.10) return new AuctionRecommendation("Overpriced", "Above recent typical sold prices", Kind.OVERPRICED);
        return new AuctionRecommendation("Fair", "Near recent typical sold prices", Kind.FAIR);
    }
}
